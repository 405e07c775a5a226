/*
 * Swing panel that lists a project's jobs on the cloud server, shows the selected job's details,
 * and lets the user import, delete or edit jobs. The wizard field picks one of two modes. Inside
 * the project settings wizard, the panel shows open and working jobs beside done ones and hides
 * the close-button row. Standalone, it shows only done jobs and closes itself after an import.
 * Server work runs inside ThemisTaskWithDialog tasks that report through a ProgressHandler, and
 * loadJobsFromServer fills the lists and caches the project info later handed to the job editor. A
 * selection in either list drives showJob, which sets currentJob, fills the detail fields and
 * decides which job buttons are enabled.
 */
package at.grid.themis.application.server;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.jobmanager.EditJobFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.JDOMException;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Uses the inherited app and project members for dialogs, actions and server access. Construction
 * only builds the widgets, so populate or showImportDialog must run before the lists hold
 * anything.
 */
public class ServerStatusPanel extends ThemisPanel {

    // settings wizard hosting this panel, null when shown as standalone dialog
    private final ProjectSettingsPanel wizard;
    /**
     * Project info read by loadJobsFromServer and passed to the job editor. It stays null when
     * jobs came only through showImportDialog, or when the server was missing or unreachable.
     */
    private ThemisCloudProjectInfo info;
    /**
     * Job whose details are shown. Only showJob sets it, and it is null when nothing is shown.
     * deleteJob and the edit handler act on it.
     */
    private ThemisJob currentJob;

    /**
     * Creates new form ServerStatusPanel
     */
    public ServerStatusPanel() {
        // With no wizard, populate hides the wizard-only controls and the panel works as its own
        // closable dialog.
        this(null);
    }

    public ServerStatusPanel(ProjectSettingsPanel wizard) {
        // initComponents reads no mode state, so both modes get the same layout; populate and
        // showImportDialog hide parts of it later.
        initComponents();
        this.wizard = wizard;
    }

    @Override
    public void populate() {
        // Runs the real populate inside a progress task titled by the message key, so the server
        // calls report through that task's ProgressHandler.
        ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
            populate(ph);
        });
    }

    @Override
    public void populate(ProgressHandler ph) {

        try {
            // Only an exact FULL licence level shows the panel. Any other level hides it and
            // returns before any server access or empty-list check.
            if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
                setVisible(false);
                return;
            }
            enableDialogComponents(true);

            // Standalone hides the fetch button, the open-jobs panel and the edit button. Inside
            // the wizard, only the row holding the close button is hidden.
            if (wizard == null) {
                btnGetJobs.setVisible(false);
                panelOpenJobs.setVisible(false); // no panel with open jobs
                btnEditJob.setVisible(false);
            } else {
                panelButtons.setVisible(false);
            }

            // check that server is enabled
            if (!ThemisApplication.isServerEnabled(app.getSettings().getThemisServerCode())) {
                // A disabled server code shows a hint and returns before any connection is tried,
                // which also skips the empty-list check below.
                ThemisCloudServer.showJavaHint();
                return;
            }

            loadJobsFromServer(ph);

        } catch (IOException | JDOMException ex) {
            // Connection and XML errors are reported, then control falls through to the empty-list
            // check. A standalone dialog that loaded nothing therefore still gets the info message
            // as well.
            Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error", ex);
        }

        // Standalone with zero done jobs, including after a failed or quiet load: the dialog is
        // marked with setDontShow and the user is told that no done jobs exist.
        if (wizard == null && lstDoneJobs.getModel().getSize() == 0) {
            setDontShow();
            app.getDialog().showInfoDialog("dialog.server.no-done-jobs");
        }
    }

    /**
     * Switches the fetch button and both lists together, then revalidates and repaints so the
     * change shows at once. loadJobsFromServer disables them when the server is unavailable in
     * wizard mode; the next populate re-enables them.
     */
    private void enableDialogComponents(boolean enabled) {
        btnGetJobs.setEnabled(enabled);
        lstCurrentJobs.setEnabled(enabled);
        lstDoneJobs.setEnabled(enabled);
        revalidate();
        repaint();
    }

    /**
     * Empty because import, delete and edit act on the server or project at once, with nothing
     * left to write back.
     */
    @Override
    public void apply() {
    }

    /**
     * Import mode shows only done jobs and hides the get button. With no server configured it
     * returns without a message.
     */
    public void showImportDialog() {
        // Hidden before the task starts, so only the done list is visible while it loads.
        panelOpenJobs.setVisible(false); // no panel with open jobs
        btnGetJobs.setVisible(false);

        ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
            try {
                ph.progress("task.server.progress.connecting");
                ThemisCloudServer s = project.getThemisServer();
                // A missing server ends the task silently and leaves the done list unchanged.
                if (s == null) {
                    return;
                }

                ph.progress("task.server.progress.load-jobs");
                // Replaces the done list (clear is true) with the server's done jobs for this
                // project's UUID. Project info is not read on this path.
                addJobsToList((DefaultListModel) lstDoneJobs.getModel(), s.getDoneJobs(project.getProjectElement().getUUIDasString()), true);
            } catch (IOException ex) {
                Dialogs.getInstance().showErrorDialog("task.server.progress.loading-jobs-error", ex);
            }
        });

    }

    /**
     * Appends the jobs in list order. Passing clear as false lets a caller merge several server
     * lists into one model, and an empty job list with clear set leaves the model empty.
     */
    public void addJobsToList(DefaultListModel model, ArrayList<ThemisJob> jobs, boolean clear) {
        if (clear) {
            model.clear();
        }
        for (ThemisJob j : jobs) {
            model.addElement(j);
        }
    }

    /**
     * I/O and XML errors are thrown for the calling task to report. Done jobs always replace the
     * done list. In wizard mode the current list is rebuilt from open jobs, then working jobs are
     * appended: for example, 2 open and 3 working give 5 entries, the open ones first.
     */
    public void loadJobsFromServer(ProgressHandler ph) throws IOException, JDOMException {
        ph.progress("task.server.progress.connecting");
        ThemisCloudServer s = project.getThemisServer();
        // A missing or unreachable server is reported only in wizard mode. There the lists are
        // disabled, the wizard is told this panel is invalid, and an error dialog appears.
        // Standalone returns quietly, and populate then shows its no-done-jobs message.
        if (s == null || !s.isServerAvailable()) {
            if (wizard != null) {
                enableDialogComponents(false);
                wizard.invalidatePanel(this);
                app.getDialog().showErrorDialog("task.server.progress.connection-error");
            }
            return;
        }

        ph.progress("task.server.progress.read-config");
        String projectUuid = project.getProjectElement().getUUIDasString();
        // Cached in info for the job editor opened from the edit button.
        info = s.readProjectInfo(projectUuid);

        ph.progress("task.server.progress.load-done-jobs");
        // Loaded in both modes, because standalone mode shows nothing else.
        addJobsToList((DefaultListModel) lstDoneJobs.getModel(), s.getDoneJobs(projectUuid), true);

        if (wizard != null) {
            ph.progress("task.server.progress.load-open-jobs");
            addJobsToList((DefaultListModel) lstCurrentJobs.getModel(), s.getOpenJobs(projectUuid), true);

            ph.progress("task.server.progress.load-working-jobs");
            addJobsToList((DefaultListModel) lstCurrentJobs.getModel(), s.getWorkingJobs(projectUuid), false);
        }
    }

    /**
     * Passing null blanks every field. Each history entry goes on its own line of the history
     * area, so a job with three entries fills three lines.
     */
    private void showJob(ThemisJob job) {
        currentJob = job;
        fldTitle.setText(job == null ? "" : job.getTitle());
        fldResponsible.setText(job == null ? "" : job.getAccessCode());
        fldDuedate.setText(job == null ? "" : job.getDuedateAsString());
        fldStatus.setText(job == null ? "" : job.getStatusTranslated());

        StringBuilder sb = new StringBuilder();
        if (job != null) {
            for (ThemisJob.JobHistory h : job.getHistories()) {
                sb.append(h.toString()).append("\n");
            }
        }
        fldHistory.setText(sb.toString());

        // The undefined fallback keeps status non-null for the null case. Edit is enabled only for
        // open or cancelled jobs, load only when Status.isDone is true, and delete for any
        // non-null job. With null, all three buttons are disabled.
        ThemisJob.Status status = job == null ? ThemisJob.Status.undefined : job.getStatus();
        btnEditJob.setEnabled(job != null && (status == ThemisJob.Status.open || status == ThemisJob.Status.cancelled));
        btnLoadJob.setEnabled(job != null && status.isDone());
        btnDeleteJob.setEnabled(job != null);
    }

    private void showMultipleJobs(int count) {
        // Clears details and buttons through showJob(null), then writes the count into the title
        // field; for example, a count of 3 shows the number 3 followed by the plural label.
        showJob(null);
        fldTitle.setText(count + " Aufträge");
    }

    private void importDoneJobs() {
        // The selection is taken before the confirm dialog and is the list handed to the import.
        List<ThemisJob> sels = lstDoneJobs.getSelectedValuesList();
        final ArrayList<Long> eventIds = new ArrayList<>();
        // The confirm text uses the singular noun for one selected job and the plural for more,
        // with the count in front.
        if (app.getDialog().showConfirmDialog("Importiere " + sels.size() + " " + (sels.size() > 1 ? "Begehungen" : "Begehung") + " vom Server?")) {

            // The task variant with a counter and cancel. project.importDoneJobs returns the ids
            // of the events it created, and these are collected in eventIds for the standalone
            // question below.
            ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.server.progress.title", ph -> {
                try {
                    ThemisCloudServer s = project.getThemisServer();
                    if (s == null) {
                        return;
                    }

                    eventIds.addAll(project.importDoneJobs(s, sels, ph));

                    // after import jobs lists must be updated
                    addJobsToList((DefaultListModel) lstDoneJobs.getModel(), s.getDoneJobs(project.getProjectElement().getUUIDasString()), true);
                    // The done list was just rebuilt from the server, so details and buttons are
                    // reset rather than left showing an imported job.
                    showJob(null);
                } catch (IOException ex) {
                    Dialogs.getInstance().showErrorDialog("task.server.progress.importing-error", ex);
                }
            });

        }
        // The same source text is attached to all four actions fired here, before the mode check
        // below.
        app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.from(this, "after import of a job as *.themis"));
        app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED.from(this, "after import of a job as *.themis"));
        app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(this, "after import of a job as *.themis"));
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.from(this, "after import of a job as *.themis"));

        // Standalone only. When exactly one event id was collected, the user is offered to make it
        // the current event (importing two jobs skips the question). The dialog closes afterwards
        // in either case.
        if (wizard == null) {
            if (eventIds.size() == 1 && app.getDialog().showConfirmDialog("Soll die importierte Begehung als aktives Ereignis gesetzt werden?")) {
                project.getSelectionManager().setCurrentEvent(eventIds.get(0), true, this);
            }
            closeDialog();
        }

    }

    private void deleteJob() {
        // Nothing to delete without a shown job.
        if (currentJob == null) {
            return;
        }

        // Open jobs get their own confirmation text; every other status shares the second one.
        String dlgText = currentJob.getStatus() == ThemisJob.Status.open ? "dialog.server.deletejob-open" : "dialog.server.deletejob-notopen";
        if (app.getDialog().showConfirmDialog(dlgText)) {
            ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
                try {
                    ph.progress("task.server.progress.connecting");
                    ThemisCloudServer s = project.getThemisServer();
                    if (s == null) {
                        return;
                    }

                    ph.progress("task.server.progress.deleting-job");
                    // Deletes on the server by project UUID and job. The job is then removed from
                    // both list models because it may sit in either;
                    // DefaultListModel.removeElement on the model that lacks it changes nothing.
                    s.deleteJob(project.getProjectElement().getUUIDasString(), currentJob);

                    // remove job from list
                    ((DefaultListModel) lstCurrentJobs.getModel()).removeElement(currentJob);
                    ((DefaultListModel) lstDoneJobs.getModel()).removeElement(currentJob);
                    // Resets currentJob and the buttons, since the deleted job is no longer
                    // listed.
                    showJob(null);
                } catch (IOException ex) {
                    Dialogs.getInstance().showErrorDialog("task.server.progress.deleting-job-error", ex);
                }
            });
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Layout of the outer grid: column 0 holds the fetch button in row 0, open jobs in row 1
        // and done jobs in row 2. Column 1 holds the job details spanning rows 1 and 2, and row 3
        // is the close-button row across the full width.
        btnGetJobs = new JButton();
        panelOpenJobs = new JPanel();
        jScrollPane2 = new JScrollPane();
        lstCurrentJobs = new JList<>();
        panelDoneJobs = new JPanel();
        jScrollPane1 = new JScrollPane();
        lstDoneJobs = new JList<>();
        panelJob = new JPanel();
        jLabel1 = new JLabel();
        fldTitle = new JTextField();
        jLabel2 = new JLabel();
        fldResponsible = new JTextField();
        jLabel3 = new JLabel();
        fldDuedate = new JTextField();
        jLabel4 = new JLabel();
        fldStatus = new JTextField();
        jScrollPane3 = new JScrollPane();
        fldHistory = new JTextArea();
        jPanel3 = new JPanel();
        btnLoadJob = new JButton();
        btnDeleteJob = new JButton();
        btnEditJob = new JButton();
        panelButtons = new JPanel();
        btnClose = new JButton();

        setLayout(new GridBagLayout());

        btnGetJobs.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnGetJobs, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnGetJobs.text")); // NOI18N
        btnGetJobs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGetJobsActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnGetJobs, gridBagConstraints);

        panelOpenJobs.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.panelOpenJobs.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, THEMIS.fontSubheading)); // NOI18N
        panelOpenJobs.setLayout(new GridBagLayout());

        jScrollPane2.setMinimumSize(new Dimension(100, 80));

        lstCurrentJobs.setFont(THEMIS.fontList);
        // Both lists get a DefaultListModel, which the casts in loadJobsFromServer,
        // showImportDialog, importDoneJobs and deleteJob depend on.
        lstCurrentJobs.setModel(new DefaultListModel<ThemisJob>());
        lstCurrentJobs.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                lstCurrentJobsValueChanged(evt);
            }
        });
        jScrollPane2.setViewportView(lstCurrentJobs);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelOpenJobs.add(jScrollPane2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelOpenJobs, gridBagConstraints);

        panelDoneJobs.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.panelDoneJobs.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, THEMIS.fontSubheading)); // NOI18N
        panelDoneJobs.setLayout(new GridBagLayout());

        jScrollPane1.setMinimumSize(new Dimension(100, 80));

        lstDoneJobs.setFont(THEMIS.fontList);
        lstDoneJobs.setModel(new DefaultListModel<ThemisJob>());
        lstDoneJobs.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                lstDoneJobsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstDoneJobs);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDoneJobs.add(jScrollPane1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelDoneJobs, gridBagConstraints);

        panelJob.setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(jLabel1, gridBagConstraints);

        fldTitle.setFont(THEMIS.fontTextfield);
        fldTitle.setText(NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.fldTitle.text")); // NOI18N
        // The detail fields are display-only and are filled by showJob.
        fldTitle.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(fldTitle, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(jLabel2, gridBagConstraints);

        fldResponsible.setFont(THEMIS.fontTextfield);
        fldResponsible.setText(NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.fldResponsible.text")); // NOI18N
        fldResponsible.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(fldResponsible, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(jLabel3, gridBagConstraints);

        fldDuedate.setFont(THEMIS.fontTextfield);
        fldDuedate.setText(NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.fldDuedate.text")); // NOI18N
        fldDuedate.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(fldDuedate, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(jLabel4, gridBagConstraints);

        fldStatus.setFont(THEMIS.fontTextfield);
        fldStatus.setText(NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.fldStatus.text")); // NOI18N
        fldStatus.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(fldStatus, gridBagConstraints);

        // The history area is disabled too; it only shows the lines that showJob builds.
        jScrollPane3.setEnabled(false);
        jScrollPane3.setMinimumSize(new Dimension(180, 100));
        jScrollPane3.setPreferredSize(new Dimension(180, 100));

        fldHistory.setColumns(20);
        fldHistory.setFont(new Font("Monospaced", 0, 12));
        fldHistory.setRows(5);
        fldHistory.setEnabled(false);
        jScrollPane3.setViewportView(fldHistory);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelJob.add(jScrollPane3, gridBagConstraints);

        jPanel3.setLayout(new GridBagLayout());

        btnLoadJob.setFont(THEMIS.fontButton);
        btnLoadJob.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnLoadJob, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnLoadJob.text")); // NOI18N
        // The job buttons start disabled until showJob, or a selection in the done list, enables
        // them.
        btnLoadJob.setEnabled(false);
        btnLoadJob.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoadJobActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        jPanel3.add(btnLoadJob, gridBagConstraints);

        btnDeleteJob.setFont(THEMIS.fontButton);
        btnDeleteJob.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnDeleteJob, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnDeleteJob.text")); // NOI18N
        btnDeleteJob.setEnabled(false);
        btnDeleteJob.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteJobActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        jPanel3.add(btnDeleteJob, gridBagConstraints);

        btnEditJob.setFont(THEMIS.fontButton);
        btnEditJob.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit-24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEditJob, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnEditJob.text")); // NOI18N
        btnEditJob.setEnabled(false);
        btnEditJob.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditJobActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        jPanel3.add(btnEditJob, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weighty = 1.0;
        panelJob.add(jPanel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // Spans rows 1 and 2 so the details panel sits beside both job lists.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        add(panelJob, gridBagConstraints);

        btnClose.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnClose, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnClose.text")); // NOI18N
        btnClose.setMargin(new Insets(10, 20, 10, 20));
        btnClose.setMinimumSize(new Dimension(100, 35));
        btnClose.setPreferredSize(null);
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        panelButtons.add(btnClose);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(panelButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnGetJobsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGetJobsActionPerformed
        // Manual reload along the same path populate uses, with errors shown under the
        // loading-jobs message key.
        ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
            try {
                loadJobsFromServer(ph);
            } catch (IOException | JDOMException ex) {
                Dialogs.getInstance().showErrorDialog("task.server.progress.loading-jobs-error", ex);
            }
        });
    }//GEN-LAST:event_btnGetJobsActionPerformed

    private void lstCurrentJobsValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_lstCurrentJobsValueChanged
        // Acts only once the selection settles, not on each intermediate event while the user
        // drags.
        if (!evt.getValueIsAdjusting()) {
            ThemisJob sel = lstCurrentJobs.getSelectedValue();
            if (sel != null) {
                // Clearing the other list's selection leaves a single list in charge of the detail
                // view.
                lstDoneJobs.getSelectionModel().clearSelection();
                int count = lstDoneJobs.getSelectedValuesList().size();
                if (count > 1) {
                    showMultipleJobs(count);
                } else {
                    showJob(sel);
                }

            } else {
                // No selection in the current list blanks the details and disables the buttons.
                showJob(null);
            }
        }
    }//GEN-LAST:event_lstCurrentJobsValueChanged

    private void lstDoneJobsValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_lstDoneJobsValueChanged
        if (!evt.getValueIsAdjusting()) {
            ThemisJob sel = lstDoneJobs.getSelectedValue();
            if (sel != null) {
                // Load is switched on for any done-list selection first; showJob then sets it
                // again from the job's status.
                btnLoadJob.setEnabled(true);
                lstCurrentJobs.getSelectionModel().clearSelection();
                int count = lstCurrentJobs.getSelectedValuesList().size();
                if (count > 1) {
                    showMultipleJobs(count);
                } else {
                    showJob(sel);
                }
            } else {
                // An empty done-list selection disables the three job buttons but leaves the
                // detail fields and currentJob as they were.
                btnLoadJob.setEnabled(false);
                btnDeleteJob.setEnabled(false);
                btnEditJob.setEnabled(false);
            }
        }
    }//GEN-LAST:event_lstDoneJobsValueChanged

    private void btnLoadJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLoadJobActionPerformed
        importDoneJobs();
    }//GEN-LAST:event_btnLoadJobActionPerformed

    private void btnDeleteJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeleteJobActionPerformed
        deleteJob();
    }//GEN-LAST:event_btnDeleteJobActionPerformed

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        closeDialog();
    }//GEN-LAST:event_btnCloseActionPerformed

    private void btnEditJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditJobActionPerformed
        // No shown job means nothing to edit.
        if (currentJob == null) {
            return;
        }
        // The editor gets the job and the cached project info, which is null if loadJobsFromServer
        // never read it.
        EditJobFxPanel fx = new EditJobFxPanel(currentJob, info);
        fx.showAsSwingDialog(THEMIS.getMainWindow());
        // Read after showAsSwingDialog returns. The server update below sends whatever job the
        // editor reports.
        final ThemisJob newJob = fx.getJob();

        ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
            try {
                ph.progress("task.server.progress.connecting");
                ThemisCloudServer s = project.getThemisServer();
                if (s == null) {
                    return;
                }

                // send edited job to server
                ph.progress("task.server.progress.updating-job");
                // Sent with the jobs-open category string; the edit button is only enabled for
                // open or cancelled jobs.
                s.updateJobInfo(project, "jobs-open", newJob);
                currentJob.updateJob(newJob);// copy new into old job model

                // currentJob was updated in place and is the same object held by the list model,
                // so a repaint shows the new text without rebuilding either list.
                lstCurrentJobs.repaint();
                lstDoneJobs.repaint();
                // Refreshes the detail fields and button states from the updated job.
                showJob(currentJob);
            } catch (IOException ex) {
                Dialogs.getInstance().showErrorDialog("task.server.progress.updating-job-error", ex);
            }

        });

    }//GEN-LAST:event_btnEditJobActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnClose;
    private JButton btnDeleteJob;
    private JButton btnEditJob;
    private JButton btnGetJobs;
    private JButton btnLoadJob;
    private JTextField fldDuedate;
    private JTextArea fldHistory;
    private JTextField fldResponsible;
    private JTextField fldStatus;
    private JTextField fldTitle;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    /**
     * Each job is shown through the JList default renderer, which displays its toString.
     */
    private JList<ThemisJob> lstCurrentJobs;
    private JList<ThemisJob> lstDoneJobs;
    private JPanel panelButtons;
    private JPanel panelDoneJobs;
    private JPanel panelJob;
    private JPanel panelOpenJobs;
    // End of variables declaration//GEN-END:variables

    @Override
    public String getDialogCode() {
        // Fixed code that identifies this panel to its ThemisPanel host.
        return "serverstatus";
    }

    @Override
    public Dimension getPanelSize() {
        // Preferred size is 650 by 420 pixels; the minimum keeps the width and is only 20 pixels
        // shorter.
        return new Dimension(650, 420);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(650, 400);
    }
}
