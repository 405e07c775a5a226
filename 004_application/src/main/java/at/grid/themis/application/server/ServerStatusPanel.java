/*
 * Shows the current project's jobs from the THEMIS cloud server in a Swing panel and lets the user
 * import, delete or edit them. It has two modes, set by whether a ProjectSettingsPanel wizard is
 * passed: standalone mode lists only done jobs, and wizard mode also lists open and working jobs.
 * The populate and get-jobs paths run loadJobsFromServer inside a progress task, which fills the
 * list models and caches the project info. Selecting in either list clears the other and routes
 * through showJob, which sets currentJob and the button states. The import, delete and edit
 * handlers then read the selection or currentJob and call the project's ThemisCloudServer, each
 * inside its own progress task.
 */
package at.grid.themis.application.server;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.jobmanager.EditJobFxPanel;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.util.ProgressHandler;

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

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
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
import org.openide.util.NbBundle;

public class ServerStatusPanel extends ThemisPanel {

  /**
   * Null selects standalone mode and non-null selects wizard mode; it decides which widgets are
   * hidden, whether open and working jobs are loaded, and whether the import handler closes the
   * dialog.
   */
  private final ProjectSettingsPanel wizard;

  /**
   * Project info read from the server in loadJobsFromServer and later handed to the edit-job
   * panel; it stays null until a load reaches the server successfully.
   */
  private ThemisCloudProjectInfo info;
  /**
   * Set only by showJob, so it is null whenever no job or several jobs are selected; delete and
   * edit act on this job alone.
   */
  private ThemisJob currentJob;

  public ServerStatusPanel() {
    // A null wizard gives standalone mode.
    this(null);
  }

  public ServerStatusPanel(ProjectSettingsPanel wizard) {
    // Widgets must exist before anything else runs; the wizard field is only read later by
    // populate and the handlers.
    initComponents();
    this.wizard = wizard;
  }

  @Override
  public void populate() {
    // Runs the progress-handler overload below inside a task whose dialog title comes from this
    // resource key.
    ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> populate(ph));
  }

  @Override
  public void populate(ProgressHandler ph) {
    try {
      // Only the exact FULL level passes; any other level hides the panel and returns from the
      // method, so the no-done-jobs check at the end is skipped too.
      if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
        // Dialog kann nur in FULL angezeigt werden
        setVisible(false);
        return;
      }

      // Re-enables the lists and get button, because an earlier load against an unavailable server
      // in wizard mode disables them.
      enableDialogComponents(true);
      // Standalone mode hides everything about open jobs and editing; wizard mode instead hides
      // the row holding the Close button.
      if (wizard == null) {
        btnGetJobs.setVisible(false);
        panelOpenJobs.setVisible(false);
        btnEditJob.setVisible(false);
      } else {
        panelButtons.setVisible(false);
      }

      loadJobsFromServer(ph);
    } catch (IOException | JDOMException ex) {
      Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error", ex);
    }

    // In standalone mode an empty done list ends the dialog with an info message. For example, if
    // the server is unavailable, loadJobsFromServer returns without touching the lists, the size
    // is 0, and the user is told there are no done jobs.
    if (wizard == null && lstDoneJobs.getModel().getSize() == 0) {
      setDontShow();
      app.getDialog().showInfoDialog("dialog.server.no-done-jobs");
    }
  }

  /**
   * Covers only the get button and the two lists; the load, delete and edit buttons are driven by
   * showJob and the selection handlers.
   */
  private void enableDialogComponents(boolean enabled) {
    btnGetJobs.setEnabled(enabled);
    lstCurrentJobs.setEnabled(enabled);
    lstDoneJobs.setEnabled(enabled);

    // Revalidate and repaint so the changed enablement is drawn right away.
    revalidate();
    repaint();
  }

  /**
   * Writes nothing, because each change made here goes to the server from its own handler.
   */
  @Override
  public void apply() {
  }

  /**
   * Hides the open-jobs panel and the get button, then refills the done list for this project's
   * UUID.
   */
  public void showImportDialog() {
    // Hides the open-jobs parts regardless of mode, so only the done list is visible.
    panelOpenJobs.setVisible(false);
    btnGetJobs.setVisible(false);

    // Loads only the done jobs and replaces the list contents; it does not check server
    // availability or refresh the project info, and an IOException shows an error dialog.
    ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
      try {
        ph.progress("task.server.progress.connecting");
        ThemisCloudServer s = project.getThemisServer();
        ph.progress("task.server.progress.load-jobs");
        addJobsToList((DefaultListModel) lstDoneJobs.getModel(), s.getDoneJobs(project.getProjectElement().getUUIDasString()), true);
      } catch (IOException ex) {
        Dialogs.getInstance().showErrorDialog("task.server.progress.loading-jobs-error", ex);
      }
    });
  }

  /**
   * Appends the jobs in the order given, after emptying the model first when clear is true. With
   * clear false it merges a second batch: open jobs [A, B] followed by working jobs [C] give the
   * list A, B, C. An empty jobs list with clear true leaves an empty model.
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
   * The order is availability check, project info, done jobs, then (in wizard mode) open and
   * working jobs; each step reports progress through ph under its own resource key.
   */
  public void loadJobsFromServer(ProgressHandler ph) throws IOException, JDOMException {
    ph.progress("task.server.progress.connecting");
    ThemisCloudServer s = project.getThemisServer();
    // When the server is unavailable, wizard mode disables the widgets, marks this panel invalid
    // in the wizard and shows an error, while standalone mode returns silently. In both cases the
    // lists keep their previous contents.
    if (!s.isServerAvailable()) {
      if (wizard != null) {
        enableDialogComponents(false);
        wizard.invalidatePanel(this);
        app.getDialog().showErrorDialog("task.server.progress.connection-error");
      }
      return;
    }

    ph.progress("task.server.progress.read-config");
    String projectUuid = project.getProjectElement().getUUIDasString();
    // Read before the jobs so that info is set by the time a job can be selected for editing.
    info = s.readProjectInfo(projectUuid);

    ph.progress("task.server.progress.load-done-jobs");
    // The done list is replaced on every load, so repeated loads do not create duplicates.
    addJobsToList((DefaultListModel) lstDoneJobs.getModel(), s.getDoneJobs(projectUuid), true);
    if (wizard != null) {
      ph.progress("task.server.progress.load-open-jobs");
      // The current list is cleared here and the working jobs below are appended, so this one list
      // holds both kinds.
      addJobsToList((DefaultListModel) lstCurrentJobs.getModel(), s.getOpenJobs(projectUuid), true);
      ph.progress("task.server.progress.load-working-jobs");
      addJobsToList((DefaultListModel) lstCurrentJobs.getModel(), s.getWorkingJobs(projectUuid), false);
    }
  }

  /**
   * Passing null clears every field and the history, sets currentJob to null and disables all
   * three buttons.
   */
  private void showJob(ThemisJob job) {
    currentJob = job;
    fldTitle.setText(job == null ? "" : job.getTitle());
    // The responsible field shows the job's access code.
    fldResponsible.setText(job == null ? "" : job.getAccessCode());
    fldDuedate.setText(job == null ? "" : job.getDuedateAsString());
    fldStatus.setText(job == null ? "" : job.getStatusAsString());

    StringBuilder sb = new StringBuilder();
    if (job != null) {
      // Each history entry becomes one line ending in a newline, so three entries give three lines
      // plus a trailing newline.
      for (ThemisJob.JobHistory h : job.getHistories()) {
        sb.append(h.toString()).append("\n");
      }
    }
    fldHistory.setText(sb.toString());

    // Edit is allowed only for open or cancelled jobs, and Load only for statuses whose isDone is
    // true; Delete is allowed for any single job.
    btnEditJob.setEnabled(job != null && (job.getStatus() == ThemisJob.Status.open || job.getStatus() == ThemisJob.Status.cancelled));
    btnLoadJob.setEnabled(job != null && job.getStatus().isDone());
    btnDeleteJob.setEnabled(job != null);
  }

  /**
   * Clears everything through showJob(null), so currentJob is null and all buttons are disabled,
   * then puts the count into the title field; for example, 3 gives "3 Aufträge". The done-list
   * handler re-enables Load afterwards.
   */
  private void showMultipleJobs(int count) {
    showJob(null);
    fldTitle.setText(count + " Aufträge");
  }

  private void importDoneJobs() {
    // The selection is taken once here; the task below imports exactly these jobs.
    List<ThemisJob> sels = lstDoneJobs.getSelectedValuesList();
    ArrayList<Long> eventIds = new ArrayList<>();
    // The confirmation uses the singular for one job and the plural for two or more, so 1 gives
    // "Importiere 1 Auftrag vom Server?".
    if (app.getDialog().showConfirmDialog("Importiere " + sels.size() + " " + (sels.size() > 1 ? "Aufträge" : "Auftrag") + " vom Server?")) {
      ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.server.progress.title", ph -> {
        try {
          ThemisCloudServer s = project.getThemisServer();
          // Collects the ids returned by the project import; the standalone branch below uses them
          // to decide whether to offer setting a current event.
          ArrayList<Long> ids = project.importDoneJobs(s, sels, ph);
          eventIds.addAll(ids);

          // Reloads the done list from the server and clears the details after importing.
          addJobsToList((DefaultListModel) lstDoneJobs.getModel(), s.getDoneJobs(project.getProjectElement().getUUIDasString()), true);

          showJob(null);
        } catch (IOException ex) {
          Dialogs.getInstance().showErrorDialog("task.server.progress.importing-error", ex);
        }
      });
    }

    // These four actions tell other parts of the application that events, plans, the current event
    // and location observations may have changed. They are invoked after the confirmation block,
    // outside its branch.
    app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.from(this, "after import of a job as *.themis"));
    app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED.from(this, "after import of a job as *.themis"));
    app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(this, "after import of a job as *.themis"));
    app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.from(this, "after import of a job as *.themis"));

    // In standalone mode the user is offered to make the imported event current only when exactly
    // one event id was collected; with two ids there is no prompt. The dialog closes in both
    // cases.
    if (wizard == null) {
      if (eventIds.size() == 1 && app.getDialog().showConfirmDialog("Soll die importierte Begehung als aktives Ereignis gesetzt werden?")) {
        project.getSelectionManager().setCurrentEvent(eventIds.get(0), true, this);
      }
      closeDialog();
    }
  }

  private void deleteJob() {
    // Nothing is deleted when no single job is selected.
    if (currentJob == null) {
      return;
    }
    // An open job and a job in any other status get different confirmation texts.
    String dlgText = currentJob.getStatus() == ThemisJob.Status.open ? "dialog.server.deletejob-open" : "dialog.server.deletejob-notopen";
    if (app.getDialog().showConfirmDialog(dlgText)) {
      ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
        try {
          ph.progress("task.server.progress.connecting");
          ThemisCloudServer s = project.getThemisServer();
          ph.progress("task.server.progress.deleting-job");
          // Deletes on the server under the project UUID. On success the job is removed from both
          // lists, since it may sit in either one.
          s.deleteJob(project.getProjectElement().getUUIDasString(), currentJob);
          ((DefaultListModel) lstCurrentJobs.getModel()).removeElement(currentJob);
          ((DefaultListModel) lstDoneJobs.getModel()).removeElement(currentJob);
          // Resets the details and currentJob, because the deleted job is no longer listed.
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

    // Layout uses column 0 for the get button, open jobs, done jobs and the button row (rows 0 to
    // 3), and column 1 for the job details.
    setLayout(new GridBagLayout());

    btnGetJobs.setFont(THEMIS.fontButton);
    org.openide.awt.Mnemonics.setLocalizedText(btnGetJobs, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnGetJobs.text")); // NOI18N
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

    panelOpenJobs.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.panelOpenJobs.border.title"), 0, 0, THEMIS.fontSubheading)); // NOI18N
    panelOpenJobs.setLayout(new GridBagLayout());

    jScrollPane2.setMinimumSize(new Dimension(100, 80));

    lstCurrentJobs.setFont(THEMIS.fontList);
    // The list models must stay DefaultListModel, because the load, import and delete code casts
    // getModel() to that type.
    lstCurrentJobs.setModel(new DefaultListModel<>());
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

    panelDoneJobs.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.panelDoneJobs.border.title"), 0, 0, THEMIS.fontSubheading)); // NOI18N
    panelDoneJobs.setLayout(new GridBagLayout());

    jScrollPane1.setMinimumSize(new Dimension(100, 80));

    lstDoneJobs.setFont(THEMIS.fontList);
    // Same model requirement as the current-jobs list.
    lstDoneJobs.setModel(new DefaultListModel<>());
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
    org.openide.awt.Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel1.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.ipadx = 7;
    gridBagConstraints.ipady = 7;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelJob.add(jLabel1, gridBagConstraints);

    fldTitle.setFont(THEMIS.fontTextfield);
    fldTitle.setText(NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.fldTitle.text")); // NOI18N
    // The detail fields are disabled, so they serve only as display and showJob writes into them.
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
    org.openide.awt.Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel2.text")); // NOI18N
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
    org.openide.awt.Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel3.text")); // NOI18N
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
    org.openide.awt.Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.jLabel4.text")); // NOI18N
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

    jScrollPane3.setEnabled(false);
    jScrollPane3.setMinimumSize(new Dimension(180, 100));
    jScrollPane3.setPreferredSize(new Dimension(180, 100));

    fldHistory.setColumns(20);
    fldHistory.setFont(new Font("Monospaced", 0, 12)); // NOI18N
    fldHistory.setRows(5);
    // The history area is display-only and uses a monospaced font so that the history lines align.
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
    org.openide.awt.Mnemonics.setLocalizedText(btnLoadJob, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnLoadJob.text")); // NOI18N
    // Load, Delete and Edit start disabled until a selection enables them through showJob or the
    // done-list handler.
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
    org.openide.awt.Mnemonics.setLocalizedText(btnDeleteJob, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnDeleteJob.text")); // NOI18N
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
    org.openide.awt.Mnemonics.setLocalizedText(btnEditJob, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnEditJob.text")); // NOI18N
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
    gridBagConstraints.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints.weighty = 1.0;
    panelJob.add(jPanel3, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    // The details panel spans rows 1 and 2, alongside both job lists.
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(15, 5, 5, 5);
    add(panelJob, gridBagConstraints);

    btnClose.setFont(THEMIS.fontButton);
    org.openide.awt.Mnemonics.setLocalizedText(btnClose, NbBundle.getMessage(ServerStatusPanel.class, "ServerStatusPanel.btnClose.text")); // NOI18N
    btnClose.setMargin(new Insets(10, 20, 10, 20));
    btnClose.setMinimumSize(new Dimension(100, 35));
    // A null preferred size lets the button compute its own size from the margin and text.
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
    // The Close button row spans the full width at the bottom and is hidden in wizard mode.
    add(panelButtons, gridBagConstraints);
  }// </editor-fold>//GEN-END:initComponents

  private void btnGetJobsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGetJobsActionPerformed
    // Reruns the full load without the license check or the visibility changes done by populate.
    ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
      try {
        loadJobsFromServer(ph);
      } catch (IOException | JDOMException ex) {
        Dialogs.getInstance().showErrorDialog("task.server.progress.loading-jobs-error", ex);
      }
    });
  }//GEN-LAST:event_btnGetJobsActionPerformed

  private void lstCurrentJobsValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_lstCurrentJobsValueChanged
    // Intermediate adjusting events are skipped, so each finished selection is handled once.
    if (!evt.getValueIsAdjusting()) {
      ThemisJob sel = lstCurrentJobs.getSelectedValue();
      if (sel != null) {
        // Clearing the done list fires its handler with no selection, which disables the three
        // buttons. That must happen before showJob below, which then sets the correct button
        // states for this job.
        lstDoneJobs.getSelectionModel().clearSelection();
        int count = lstCurrentJobs.getSelectedValuesList().size();

        // A multi-selection here shows only the count, and all buttons stay disabled.
        if (count > 1) {
          showMultipleJobs(count);
        } else {
          showJob(sel);
        }
      } else {
        showJob(null);
      }
    }
  }//GEN-LAST:event_lstCurrentJobsValueChanged

  private void lstDoneJobsValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_lstDoneJobsValueChanged
    // Same adjusting filter as for the current list.
    if (!evt.getValueIsAdjusting()) {
      ThemisJob sel = lstDoneJobs.getSelectedValue();
      if (sel != null) {
        btnLoadJob.setEnabled(true);
        // Clearing the current list fires its handler, which calls showJob(null). Because
        // showJob(sel) below runs afterwards, the details of the done job win.
        lstCurrentJobs.getSelectionModel().clearSelection();
        int count = lstDoneJobs.getSelectedValuesList().size();
        if (count > 1) {
          showMultipleJobs(count);
          // Re-enables Load after showMultipleJobs disabled it, so several done jobs can be
          // imported at once while Delete and Edit stay disabled.
          btnLoadJob.setEnabled(true);
        } else {
          showJob(sel);
        }
      } else {
        // With no selection only the buttons are disabled; the fields and currentJob keep their
        // last values.
        btnLoadJob.setEnabled(false);
        btnDeleteJob.setEnabled(false);
        btnEditJob.setEnabled(false);
      }
    }
  }//GEN-LAST:event_lstDoneJobsValueChanged

  private void btnLoadJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLoadJobActionPerformed
    // Imports every selected done job, not just currentJob.
    importDoneJobs();
  }//GEN-LAST:event_btnLoadJobActionPerformed

  private void btnDeleteJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeleteJobActionPerformed
    deleteJob();
  }//GEN-LAST:event_btnDeleteJobActionPerformed

  private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
    // Closes the dialog in standalone mode; in wizard mode this button row is hidden.
    closeDialog();
  }//GEN-LAST:event_btnCloseActionPerformed

  private void btnEditJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditJobActionPerformed
    // Editing needs a single selected job.
    if (currentJob == null) {
      return;
    }

    // A JavaFX dialog with the code "editjob" and a size of 500 by 300, attached to the main
    // window.
    JavaFxSwingDialog dlg = new JavaFxSwingDialog("editjob", 500, 300).setParentFrame(THEMIS.getMainWindow());
    // Receives the cached project info, which is null if no load has reached the server.
    EditJobFxPanel fx = new EditJobFxPanel(currentJob, info);
    // The panel's close action closes the surrounding dialog.
    fx.setCloseAction(() -> {
      dlg.close();
      return false;
    });
    dlg.setContent(fx);
    dlg.show();

    // The edited job is taken from the panel after show returns and is then sent to the server in
    // a task.
    ThemisJob newJob = fx.getJob();
    ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
      try {
        ph.progress("task.server.progress.connecting");
        ThemisCloudServer s = project.getThemisServer();
        ph.progress("task.server.progress.updating-job");
        // The server is updated first; only on success is the local job changed in place, so the
        // existing list entries reflect the edit after a repaint without reloading.
        s.updateJobInfo(project, newJob);
        currentJob.updateJob(newJob);
        lstCurrentJobs.repaint();
        lstDoneJobs.repaint();
        // Refreshes the details and button states, because the status may have changed.
        showJob(currentJob);
      } catch (IOException ex) {
        Dialogs.getInstance().showErrorDialog("task.server.progress.updating-job-error", ex);
      }
    });
  }//GEN-LAST:event_btnEditJobActionPerformed


  @Override
  public String getDialogCode() {
    // Code identifying this dialog.
    return "serverstatus";
  }

  @Override
  public Dimension getPanelSize() {
    // Default panel size, 650 by 420.
    return new Dimension(650, 420);
  }

  @Override
  public Dimension getPanelMinimumSize() {
    // Minimum size; it is 20 pixels shorter than the default size.
    return new Dimension(650, 400);
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton btnClose;
  private JButton btnDeleteJob;
  private JButton btnEditJob;
  /**
   * Hidden in standalone mode and in the import view.
   */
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
   * Holds open jobs followed by working jobs; it is filled only in wizard mode.
   */
  private JList<ThemisJob> lstCurrentJobs;
  /**
   * Holds done jobs and allows several to be selected for one import.
   */
  private JList<ThemisJob> lstDoneJobs;
  private JPanel panelButtons;
  private JPanel panelDoneJobs;
  private JPanel panelJob;
  /**
   * Hidden in standalone mode and in the import view.
   */
  private JPanel panelOpenJobs;
  // End of variables declaration//GEN-END:variables
}
